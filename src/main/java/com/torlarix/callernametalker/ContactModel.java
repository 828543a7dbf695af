/*
 * Pairs a matched contact's display name with its stored number, both kept in package-visible
 * fields.
 */
package com.torlarix.callernametalker;

/**
 * A contact that matched the caller's number: its display name and its stored number.
 */
public class ContactModel {

    String name, number;

    public ContactModel(String name, String number) {
        this.name = name;
        this.number = number;
    }

    public String getName() {
        return name;
    }
}
