/*
 * Base for message payloads; toGsonStr serializes the runtime subclass's public fields with a new
 * Gson.
 */
package com.hp.mdr.msg.info;

import com.google.gson.Gson;

public class MdrMsgInfo {
    
    public String toGsonStr(){
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
