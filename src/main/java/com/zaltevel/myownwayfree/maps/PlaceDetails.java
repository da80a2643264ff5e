package com.zaltevel.myownwayfree.maps;

import java.io.Serializable;

/** Answer of the Places details request. */
public class PlaceDetails implements Serializable {

	public String status;
	public Place result;
}
