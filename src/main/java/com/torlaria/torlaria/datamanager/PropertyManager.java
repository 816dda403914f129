/*
 * Eagerly created single instance that holds one badge count, which only its setter changes.
 */
package com.torlaria.torlaria.datamanager;

public class PropertyManager {

    private static final PropertyManager instance = new PropertyManager();

    private int badge_number = 0;

    public static PropertyManager getInstance() {
        return instance;
    }

    public void setBadge_number(int badge_number) {
        this.badge_number = badge_number;
    }
}
