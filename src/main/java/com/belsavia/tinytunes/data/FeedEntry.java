package com.belsavia.tinytunes.data;

/**
 * One item of a chart feed: the title shown, its image URL (may be null) and the search term.
 */
public class FeedEntry {

    private String title;
    private String image;
    private String term;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getTerm() {
        return term;
    }

    public void setTerm(String term) {
        this.term = term;
    }
}
