/*
 * Mutable holder for one heatmap sample's scene, point and time strings, built by
 * HeatMapData.getPoints from each table row.
 */
package com.evvelio.unitysdk;

public class HeatmapPoint {
	private String scene;
	private String point;
	private String time;
	public String getScene(){
		return scene;
	}
	public HeatmapPoint(String scene, String point, String time){
		this.scene = scene;
		this.point = point;
		this.time = time;
	}
	public String getTime() {
		return time;
	}
	public void setPoint(String point) {
		this.point = point;
	}
	public void setScene(String scene) {
		this.scene = scene;
	}
	public void setTime(String time) {
		this.time = time;
	}
	public String getPoint(){
		return point;
	}
}
