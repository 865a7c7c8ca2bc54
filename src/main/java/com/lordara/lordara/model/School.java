/*
 * Plain holder for one int field, schi, and one String field, schn.
 */
package com.lordara.lordara.model;

public class School {

    public int schi;
    public String schn;
}
