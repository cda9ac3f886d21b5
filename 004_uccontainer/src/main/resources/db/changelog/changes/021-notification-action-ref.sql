--liquibase formatted sql

--changeset delta:021-notification-action-ref
-- A notification outlives the journal entry it tells of: cleaning the journal leaves it with no entry, which
-- NotificationServiceImpl reads (date of the notice, topic DELTA_INFO), not with the id of a deleted one, which
-- stopped the notification list and queue.
update uncl_core.notification n set log_action_ext_id = null
    where not exists (select 1 from uncl_core.log_action_ext a where a.id = n.log_action_ext_id);
alter table uncl_core.notification add constraint notification_log_action_ext_fk
    foreign key (log_action_ext_id) references uncl_core.log_action_ext (id) on delete set null;
