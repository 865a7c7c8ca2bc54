/*
 * Plain holder for a province id, its name and its list of City entries.
 */
package com.lordara.lordara.model;

import java.util.List;

public class Province {

    public int id;
    public String name;
    public List<City> actas;
}
