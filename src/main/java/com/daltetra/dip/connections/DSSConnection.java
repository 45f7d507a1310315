package com.daltetra.dip.connections;

/** A JDBC connection: its password may be encrypted. */
public class DSSConnection {
    public String url;
    public String user;
    public String password;
}
