package com.velnerix.parsvpnpublic;

import java.util.HashMap;

/**
 * One row of ChooseService. name is the service id (e.g. "s_1"), label the name shown for it, and
 * props holds "count" (Integer, number of servers) and "flags" (ArrayList of distinct flag codes).
 */
public final class ServiceItem {
    public final String name;
    public final String label;
    public final HashMap<String, Object> props;

    public ServiceItem(String name, String label, HashMap<String, Object> props) {
        this.name = name;
        this.label = label;
        this.props = props;
    }

    @Override
    public final String toString() {
        return "ServiceItem{name=" + name + ", label=" + label + ", props=" + props + "}";
    }
}
