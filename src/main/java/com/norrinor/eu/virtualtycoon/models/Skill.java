/*
 * Holds one skill's identity, category, points, rank and lock state; getters and setters pass
 * values through unchanged, with no range checks.
 */
package com.norrinor.eu.virtualtycoon.models;

/**
 * Plain holder for one skill of the avatar. Fields start empty, zero or false.
 */
public class Skill {
	private long id = 0;
	private String name = "";
	private String description = "";
	private long category = 0;
	private long points = 0;
	/**
	 * Progress toward the next point is a double, so fractional values are kept exactly as given;
	 * nothing here bounds it to a range.
	 */
	private double pointsProgress = 0;
	private String rank = "";
	/**
	 * A double here, unlike the long rankProgress of Profession.
	 */
	private double rankProgress = 0;
	/**
	 * Starts false, so a skill whose lock state was never set counts as unlocked.
	 */
	private boolean locked = false;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public long getCategory() {
		return category;
	}

	public void setCategory(long category) {
		this.category = category;
	}

	public long getPoints() {
		return points;
	}

	public void setPoints(long points) {
		this.points = points;
	}

	public double getPointsProgress() {
		return pointsProgress;
	}

	public void setPointsProgress(double pointsProgress) {
		this.pointsProgress = pointsProgress;
	}

	public String getRank() {
		return rank;
	}

	public void setRank(String rank) {
		this.rank = rank;
	}

	public double getRankProgress() {
		return rankProgress;
	}

	public void setRankProgress(double rankProgress) {
		this.rankProgress = rankProgress;
	}

	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}
}
