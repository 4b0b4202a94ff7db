/*
 * Serializable pair of a type string and a url string, both initially null.
 */
package com.lanvifen.race.entity;

import java.io.Serializable;

public class PayUrlEntity implements Serializable{
    public String type;
    public String url;
}
