package com.calletor.kenangan1001;

final class AssetInfoListener
        implements TrackInfoCallback {

    final Audio479492 owner;
    final AudioItem item;

    AssetInfoListener(Audio479492 owner, AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Closes dialog 3 before filling the track fields and opening dialog 2. A null info clears
        // artist, album and year to empty strings so nothing from an earlier track remains.
        // showingTrackInfo is set before prepareTrackInfoDialog and showDialog run.
        this.owner.removeDialog(3);
        this.owner.cancelTrackInfoRequest();

        this.owner.trackInfoTitle = this.item.title;
        if (info != null) {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }

        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.updateTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.prepareTrackInfoDialog();
        this.owner.showDialog(2);
    }
}
