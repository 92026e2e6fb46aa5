package com.zalrato.common.models;

import java.io.Serializable;

/**
 * A received push notification, passed to DEInitialView as the "pushMessage" extra. The command
 * is the full class name of the activity to open.
 */
public class PushMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String message;
    private final String schemaName;
    private final String command;
    private final int idChannel;

    public PushMessage(String message, String schemaName, String command, int idChannel) {
        this.message = message;
        this.schemaName = schemaName;
        this.command = command;
        this.idChannel = idChannel;
    }

    public String getMessage() {
        return message;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public String getCommand() {
        return command;
    }

    public int getIdChannel() {
        return idChannel;
    }
}
