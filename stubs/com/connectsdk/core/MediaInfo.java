// Stand-in for Connect SDK (the TV-control SDK, served by no registry here): only the members this project calls.
package com.connectsdk.core;

public class MediaInfo {
    private final String url, mimeType;
    /**
     * Description and icon are kept without getters here, unlike Connect SDK, whose MediaInfo
     * offers getDescription and getImages.
     */
    private String title, description, icon;

    MediaInfo(String url, String mimeType) {
        this.url = url;
        this.mimeType = mimeType;
    }

    public String getUrl() { return url; }
    public String getMimeType() { return mimeType; }
    public String getTitle() { return title; }

    public static class Builder {
        private final MediaInfo info;

        public Builder(String url, String mimeType) { info = new MediaInfo(url, mimeType); }
        public Builder setTitle(String title) { info.title = title; return this; }
        public Builder setDescription(String description) { info.description = description; return this; }
        public Builder setIcon(String icon) { info.icon = icon; return this; }
        public MediaInfo build() { return info; }
    }
}
