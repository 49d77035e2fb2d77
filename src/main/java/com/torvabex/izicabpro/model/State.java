package com.torvabex.izicabpro.model;

/**
 * This class is used to represent the state of the application.
 */
public class State {

    /**
     * Every field starts at its "nothing known" value, so a fresh State claims no user, address,
     * connection, server or tracking.
     */
    public enum User {
        USER_UNKNOWN,  // The app has nothing in the config, it starts from scratch (first time).
        USER_KNOWN,    // The app has some information, but this has not been validated.
        USER_VALID     // The userId has been validated on the server and everything is ok.
    }
    public User user = User.USER_UNKNOWN;

    public enum ServerAddress {
        ADDRESS_UNKNOWN,  // The app has no server address.
        ADDRESS_KNOWN     // The server address is known to the app.
    }
    public ServerAddress serverAddress = ServerAddress.ADDRESS_UNKNOWN;

    public enum Connection {
        CONNECTION_NONE,   // The app has no internet connection.
        CONNECTION_GSM,    // The app has a GSM connection, but no data.
        CONNECTION_DATA    // The app has a data connection.
    }
    public Connection connection = Connection.CONNECTION_NONE;

    public enum Server {
        SERVER_UNREACHABLE,  // The server is unreachable.
        SERVER_REACHABLE     // The server is reachable from the app.
    }
    public Server server = Server.SERVER_UNREACHABLE;

    public enum Tracking {
        TRACKING_REQUESTED,  // The user has requested tracking, but we haven't yet an id.
        TRACKING_OPEN,       // The tracking is open and valid.
        TRACKING_CLOSED      // There is no tracking, so we are on stand-by.
    }
    /**
     * Stand-by until tracking is requested.
     */
    public Tracking tracking = Tracking.TRACKING_CLOSED;

}
