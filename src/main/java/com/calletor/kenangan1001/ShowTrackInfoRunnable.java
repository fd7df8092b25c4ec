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
        // an earlier track are not shown. Here access$5500 runs before the fields are set.
        this.owner.removeDialog(3);
        Audio479492.access$5300(this.owner);
        Audio479492.access$5500(this.owner);

        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio479492.access$5100(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
