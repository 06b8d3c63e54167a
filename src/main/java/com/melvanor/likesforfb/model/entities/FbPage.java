package com.melvanor.likesforfb.model.entities;

/**
 * A page of the pages service: its id, name, likes count (as text, empty when unknown), link and
 * category.
 */
public class FbPage {
	private String id;
	private String name;
	private String likes;
	private String link;
	private String category;

	public FbPage(String id, String name, String likes, String link, String category) {
		this.id = id;
		this.name = name;
		this.likes = likes;
		this.link = link;
		this.category = category;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getLikes() {
		return likes;
	}

	public String getLink() {
		return link;
	}

	public String getCategory() {
		return category;
	}
}
