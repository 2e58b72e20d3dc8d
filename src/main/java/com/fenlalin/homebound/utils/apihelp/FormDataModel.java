/*
 * Holds one string key and value, used as a request parameter or header.
 */
package com.fenlalin.homebound.utils.apihelp;

public class FormDataModel {
    public String key = "";
    public String value = "";

    public FormDataModel(String key, String value) {
        this.key = key;
        this.value = value;
    }

}
