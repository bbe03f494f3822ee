/*
 * Shows song downloads as list rows with a name, an album and artist line, a progress bar and a
 * delete button, in alternating background colours. The adapter and its caller share one downloads
 * list: the base ArrayAdapter reads it for the rows, and the adapter also removes from it
 * directly. A delete marks the download DELETED in the DAO, tells Download that downloads changed,
 * then drops it from the list and redraws.
 */
package com.evmefen.etarab.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evmefen.etarab.Download;
import com.evmefen.etarab.R;
import com.evmefen.etarab.db.SongDownloadDao;
import com.evmefen.etarab.entities.SongDownload;

import java.util.List;

public class SongDownloadAdapter extends ArrayAdapter<SongDownload> {
    private SongDownloadDao downloadDao;
    /**
     * The same list given to the base class, kept so deleteDownload can remove from it.
     */
    private List<SongDownload> downloads;

    private LayoutInflater inflater;
    /**
     * Two row colours picked by position parity; for example, position 3 gives index 1, the second
     * colour.
     */
    private int[] backgroundColors;

    public SongDownloadAdapter(Context context, List<SongDownload> downloads, SongDownloadDao downloadDao) {
        // getView below inflates its own layout, so the base class's resource id is not used for
        // rows.
        super(context, -1, downloads);
        backgroundColors = new int[]{
                context.getResources().getColor(R.color.browser_item_background_1),
                context.getResources().getColor(R.color.browser_item_background_2)
        };
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.downloadDao = downloadDao;
        this.downloads = downloads;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.song_download_item, parent, false);
            viewHolder = new ViewHolder();

            viewHolder.name = (TextView) convertView.findViewById(R.id.name);
            viewHolder.albumArtist = (TextView) convertView.findViewById(R.id.album_artist);
            viewHolder.progress = (ProgressBar) convertView.findViewById(R.id.progress);
            viewHolder.deleteButton = (ImageButton) convertView.findViewById(R.id.delete);

            viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button's tag is reset to the row's current download on every bind, so a
                    // recycled row deletes the download it shows now.
                    deleteDownload((SongDownload) v.getTag());
                }
            });

            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        SongDownload download = getItem(position);

        viewHolder.name.setText(download.getName());
        viewHolder.deleteButton.setTag(download);

        String albumArtist;
        if (download.getAlbumName() == null) {
            albumArtist = download.getArtistName();
        } else {
            albumArtist = String.format(
                    "%s - %s", download.getAlbumName(), download.getArtistName());
        }
        viewHolder.albumArtist.setText(albumArtist);

        // INVISIBLE hides the bar for a stopped download but keeps its space in the row layout.
        if (download.getState() == SongDownload.State.STOPPED) {
            viewHolder.progress.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.progress.setVisibility(View.VISIBLE);
            viewHolder.progress.setProgress(download.getProgress());
        }

        convertView.setBackgroundColor(backgroundColors[position % 2]);
        return convertView;
    }

    /**
     * The DELETED state is saved and Download is told before the item leaves the shared list and
     * the list is redrawn.
     */
    private void deleteDownload(SongDownload download) {
        download.setState(SongDownload.State.DELETED);
        downloadDao.update(download);
        Download.INSTANCE.notifyDownloadsChanged();
        downloads.remove(download);
        notifyDataSetChanged();
    }

    private static class ViewHolder {
        public TextView name;
        public TextView albumArtist;
        public ProgressBar progress;
        public ImageButton deleteButton;
    }
}
