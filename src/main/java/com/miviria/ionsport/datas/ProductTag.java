/*
 * Describes a tag with a title, a background colour and a text colour, read from a JSON array of
 * objects. getInstances walks the array and keeps only elements for which newInstance finds all
 * three keys; colour strings are stored as given, unparsed.
 */
package com.miviria.ionsport.datas;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductTag {
	private String colorBackground;
	private String colorFront;
	private String title;
	
	public void setColorBackground(String color){
		colorBackground = color;
	}
	public String getColorBackground(){
		return colorBackground;
	}
	public void setColorFront(String color){
		colorFront = color;
	}
	public String getColorFront(){
		return colorFront;
	}
	public void setTitle(String title){
		this.title = title;
	}
	public String getTitle(){
		return title;
	}
	/**
	 * Never returns null. An element lacking any key is skipped; a non-object element throws,
	 * which ends the loop and keeps the tags gathered so far.
	 */
	public static ArrayList<ProductTag> getInstances(JSONArray json){
		ArrayList<ProductTag> tags = new ArrayList<ProductTag>();
		
		try {
			if(json != null && json.length()>0){
				for(int i=0; i<json.length(); i++){
					ProductTag product = ProductTag.newInstance(json.getJSONObject(i));
					if(product != null){
						tags.add(product);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return tags;
	}
	
	/**
	 * Returns null rather than a partial tag when any of the three keys is missing or null.
	 */
	private static ProductTag newInstance(JSONObject json){
		ProductTag product = null;
		try {
			if(!json.isNull("background_color") && !json.isNull("font_color") && !json.isNull("title")){
				product = new ProductTag();
				product.setColorBackground(json.getString("background_color"));
				product.setColorFront(json.getString("font_color"));
				product.setTitle(json.getString("title"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return product;
	}
}
