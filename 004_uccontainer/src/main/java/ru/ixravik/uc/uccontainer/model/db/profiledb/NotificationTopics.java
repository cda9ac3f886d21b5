/*
 * Maps one notification subscription row in uncl_core.notification_topics, tying a required
 * profile to a topic name and an integer state.
 */
package ru.ixravik.uc.uccontainer.model.db.profiledb;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Подписка профиля на уведомления по действию журнала (topic_name - actionId, state 1 - подписан).
 */
@Entity
@Table(schema = "uncl_core", name = "notification_topics")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class NotificationTopics {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    /**
     * Required profile, loaded eagerly, accepted from JSON input and hidden from JSON output.
     */
    @ManyToOne(fetch = FetchType.EAGER, optional = false)
    @JoinColumn(name = "profile_id", nullable = false)
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private DeltaProfiles deltaProfile;
    private String topic_name;
    /**
     * Primitive int, so a new object starts at 0 rather than null, which is not the subscribed
     * value 1.
     */
    private int state;

    /**
     * Leaves id null for the identity column to assign on insert.
     */
    public NotificationTopics(DeltaProfiles deltaProfile, String topic_name, int state) {
        this(null, deltaProfile, topic_name, state);
    }
}
