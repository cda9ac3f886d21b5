/*
 * Holds a topic, text and data string in package-private fields.
 */
package ru.ixravik.uc.uccontainer.model;

public class DeltaNotice {
    String topic;
    String text;
    String data;
}
