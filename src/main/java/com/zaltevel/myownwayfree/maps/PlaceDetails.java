package com.zaltevel.myownwayfree.maps;

/** Answer of the Places details request. */
public class PlaceDetails {

	public String status;
	public Place result;
}
