/*
 * A plain data holder for one chat row, passed between the Database, the chat screen and the push
 * handling. The no-argument constructor leaves every field at its default, so the fields can be
 * filled in afterwards through the setters.
 */
package com.sollalor.androidapps.themes;

/**
 * One chat row: direction is "in" (from the office) or "out" (sent by the driver), and dateTime
 * holds Unix seconds as text.
 */
public class ChatMessage {
    /**
     * A message built with the four-argument constructor keeps id 0 until setId is called.
     */
    private int id;
    /**
     * The driver the message belongs to, in the same numeric form as the stored driverUID.
     */
    private int driverUid;
    private String direction;
    private String message;
    private String dateTime;

    public ChatMessage() {
    }

    public ChatMessage(int driverUid, String direction, String message, String dateTime) {
        this.driverUid = driverUid;
        this.direction = direction;
        this.message = message;
        this.dateTime = dateTime;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getDriverUid() {
        return driverUid;
    }

    public void setDriverUid(int driverUid) {
        this.driverUid = driverUid;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getDateTime() {
        return dateTime;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }
}
