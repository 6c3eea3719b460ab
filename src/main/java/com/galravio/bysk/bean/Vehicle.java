/*
 * Vehicle passed as an intent extra and sent, as id and name, in live media requests.
 */
package com.galravio.bysk.bean;

import java.io.Serializable;

public class Vehicle implements Serializable {
    public String id;
    public String name;

    public Vehicle(String id, String name) {
        this.id = id;
        this.name = name;
    }
}
