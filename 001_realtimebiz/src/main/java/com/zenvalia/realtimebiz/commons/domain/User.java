/*
 * Holds a user's profile fields, given at construction and not readable back; only the id can be
 * read and changed.
 */
package com.zenvalia.realtimebiz.commons.domain;

public class User {
    /**
     * The constructor does not set it, so it stays 0 until setId is called.
     */
    private int id;
    private String lastKip;
    private String username;
    private String fullname;
    private int age;
    private String address;
    private String mobile;
    private String email;

    public User(String lastKip, String username, String fullname, int age, String address, String mobile, String email) {
        this.lastKip = lastKip;
        this.username = username;
        this.fullname = fullname;
        this.age = age;
        this.address = address;
        this.mobile = mobile;
        this.email = email;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
