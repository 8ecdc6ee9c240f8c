/*
 * Holds one video entry: its title, thumbnail source, playback url, status and update time. The
 * constructor takes source before url, unlike the field order, and toString leaves out status and
 * updated_time.
 */
package com.lanrinor.punjagitotay;

public class CustomListItem {

    public String name;
    public String url;
    public String source;
    public String status;
    public String updated_time;

    public CustomListItem() {
    }

    public CustomListItem(String name, String source, String url, String status, String updated_time) {
        super();
        this.name = name;
        this.url = url;
        this.source = source;
        this.status = status;
        this.updated_time = updated_time;
    }

    @Override
    public String toString() {
        return "CustomListItem [name=" + name + ", url=" + url + ", source="
                + source + "]";
    }
}
