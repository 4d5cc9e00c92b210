/*
 * Gson target for the JSON held in a message's notification field.
 */
package net.cynelin.push;

public class Notification {

    public String title;

    public String body;

    public String sound;

    public String category;
}
