/*
 * A serializable plain record of one position: coordinates plus address parts, read and written
 * through public fields.
 */
package com.selvono.access.gaodemap.entity;

import java.io.Serializable;

public class BLocation implements Serializable {
	private static final long serialVersionUID = 1L;
	public double lantitude;
	public double longitude;
	public String addStrAll;
	public String province;
	public String city;
	public String district;
	public String street;
	public String streetNumber;
	public String citycode;
}
