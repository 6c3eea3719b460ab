/*
 * User sent in register and live media requests and passed as an intent extra.
 */
package com.galravio.bysk.bean;

import java.io.Serializable;

public class User implements Serializable {
    public String id;
    public String name;

    public User(String id, String name) {
        this.id = id;
        this.name = name;
    }
}
