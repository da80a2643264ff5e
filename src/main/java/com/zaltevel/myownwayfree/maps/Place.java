package com.zaltevel.myownwayfree.maps;

import java.util.List;

/** One place of the Places web service; field names as its JSON has them. */
public class Place {

	public String reference;
	public String name;
	public String icon;
	public String vicinity;
	public Geometry geometry;
	public String formatted_phone_number;
	public String website;
	public List<AddressComponents> address_components;
	public Photo[] photos;

	public static class Geometry {
		public Location location;
	}

	public static class Location {
		public double lat;
		public double lng;
	}

	public static class Photo {
		public String photo_reference;
	}

	public static class AddressComponents {
		public String long_name;
		public String short_name;
		public String[] types;
	}

	/** The first component that has the given type, or null. */
	public static AddressComponents extractFromAdress(List<AddressComponents> components, String type) {
		if (components == null) {
			return null;
		}
		for (AddressComponents component : components) {
			if (component.types != null) {
				for (String t : component.types) {
					if (type.equals(t)) {
						return component;
					}
				}
			}
		}
		return null;
	}
}
