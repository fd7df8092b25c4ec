package com.calletor.kenangan1001;

final class ShowTrackInfoRunnable
        implements Runnable {

    final Audio479492 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio479492 owner, AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows only the item's title and description, and clears the other fields so values from
        // an earlier track are not shown. Here prepareTrackInfoDialog runs before the fields are set.
        this.owner.removeDialog(3);
        this.owner.cancelTrackInfoRequest();
        this.owner.prepareTrackInfoDialog();

        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.updateTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
