/*
 * Plain mutable node with public fields that the application fills and the service and tasks read
 * directly; no field is validated, so any of them may be null. The copy constructor gives a new
 * node to edit without touching the original's own fields.
 */
package com.pelrivo.automotiveutils.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One node of the automotive browse tree: a folder (isBrowsable, with subChannels) or a playable
 * stream or episode. Serializable, since the service hands it to the application in Bundles.
 */
public class ChannelModel implements Serializable {

    /**
     * LIVE streams never store a playback position; PODCAST episodes do.
     */
    public enum StreamType {
        LIVE,
        PODCAST
    }

    /**
     * The media id in the browse tree and the queue.
     */
    public String channelId;
    /**
     * The key reported to analytics and used by the application to find the song info URL.
     */
    public String channelKey;
    public String name;
    public String shortDesc;
    /**
     * An http(s) URL, a drawable name or an id the application resolves to an image.
     */
    public String coverUrl;
    public String streamUrl;
    public boolean isBrowsable;
    /**
     * True when the song info comes with the stream (ICY). Otherwise the service polls for it.
     */
    public boolean fetchIcyMetadata;
    /**
     * Null is kept as null by the copy constructor, not replaced by an empty list.
     */
    public List<ChannelModel> subChannels;
    /**
     * One of KonsoleAutoService's CONTENT_STYLE_* values for this folder's children.
     */
    public int subChannelsContentStyle;
    public StreamType streamType;
    /**
     * Free-form marker of the application (radio1 routes podcast nodes by it).
     */
    public Object tag;
    public Serializable trackingData;

    /**
     * Leaves every field at its Java default: null strings, list, type and tag, false flags and
     * content style 0.
     */
    public ChannelModel() {
    }

    /**
     * Copies all fields; the sub-channel list is a new list holding the same models.
     */
    public ChannelModel(ChannelModel other) {
        channelId = other.channelId;
        channelKey = other.channelKey;
        name = other.name;
        shortDesc = other.shortDesc;
        coverUrl = other.coverUrl;
        streamUrl = other.streamUrl;
        isBrowsable = other.isBrowsable;
        fetchIcyMetadata = other.fetchIcyMetadata;
        // Adding to or removing from the copy's list leaves the original's list alone, but editing
        // a child changes it for both trees.
        subChannels = other.subChannels != null ? new ArrayList<>(other.subChannels) : null;
        subChannelsContentStyle = other.subChannelsContentStyle;
        streamType = other.streamType;
        tag = other.tag;
        trackingData = other.trackingData;
    }
}
