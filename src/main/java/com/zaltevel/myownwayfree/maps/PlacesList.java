package com.zaltevel.myownwayfree.maps;

import java.util.List;

/** Answer of the Places nearby search. */
public class PlacesList {

	public String status;
	public List<Place> results;
}
