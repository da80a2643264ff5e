package com.zaltevel.myownwayfree.maps;

import java.io.Serializable;
import java.util.List;

/** Answer of the Places nearby search. */
public class PlacesList implements Serializable {

	public String status;
	public List<Place> results;
}
