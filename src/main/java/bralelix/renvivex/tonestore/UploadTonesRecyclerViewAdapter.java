/*
 * Lists the user's uploaded tones in a RecyclerView, reusing the store's small card layout and
 * view holder with the buy button hidden. Each bind gives the row a play/pause toggle that streams
 * the tone's URL through a MediaPlayer kept in the holder. It also reads the tone's embedded
 * artwork on an io thread with MediaMetadataRetriever, then sets the title and picture on the main
 * thread through Glide. Recycling a row hands its player to the holder's releasePlayer.
 */
package bralelix.renvivex.tonestore;

import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import co.renvivex.bralelix.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import bralelix.renvivex.MyApplication;
import bralelix.renvivex.backend2.userToneEndpointApi.model.UserTone;

import timber.log.Timber;

class UploadTonesRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Held by reference, not copied; getItemCount and onBindViewHolder read it live.
     */
    private List<UserTone> userTones;

    public UploadTonesRecyclerViewAdapter(List<UserTone> items) {
        userTones = items;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.purchase_tone_list_item_card_small, parent, false);
        StoreRecyclerViewAdapter.ViewHolder viewHolder = new StoreRecyclerViewAdapter.ViewHolder(view);
        // INVISIBLE rather than GONE keeps the button's space in the card layout.
        viewHolder.buyButton.setVisibility(View.INVISIBLE);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        StoreRecyclerViewAdapter.ViewHolder holder = (StoreRecyclerViewAdapter.ViewHolder)viewHolder;
        // A position past the list's end returns before any binding, so the row keeps whatever its
        // previous bind showed.
        if (position >= userTones.size()) //TODO We need to look into this
            return;



        final UserTone userTone = userTones.get(position);

        String url =  userTone.getUrl();
        // Single-element array so the click lambda can swap in a new player. A captured local must
        // be effectively final. Each bind creates its own player for this row and releases the one
        // of the row's last bind.
        holder.releasePlayer();
        final MediaPlayer[] mediaPlayer = holder.mediaPlayer = new MediaPlayer[]{new MediaPlayer()};

        holder.playIcon.setOnClickListener(v -> {
            // When nothing is playing, the old player is released and a fresh one is built, so
            // each press streams the URL again from the start.
            if (!mediaPlayer[0].isPlaying()) {
                mediaPlayer[0].stop();
                mediaPlayer[0].release();
                mediaPlayer[0] = new MediaPlayer();

                holder.playIcon.setImageDrawable(ContextCompat.getDrawable(v.getContext(), R.drawable.pause));
                mediaPlayer[0].setAudioStreamType(AudioManager.STREAM_MUSIC);
                // Returning false makes MediaPlayer also call the completion listener after an
                // error, which resets the icon again and stops the player.
                mediaPlayer[0].setOnErrorListener((mp, what, extra) -> {
                    holder.playIcon.setImageDrawable(ContextCompat.getDrawable(v.getContext(), R.drawable.ic_play_circle_filled_white_24dp));
                    return false;
                });

                // prepareAsync returns at once, so playback starts only when preparation finishes;
                // the pause icon is already shown meanwhile.
                mediaPlayer[0].setOnPreparedListener(MediaPlayer::start);
                mediaPlayer[0].setOnCompletionListener(mp -> {
                    holder.playIcon.setImageDrawable(ContextCompat.getDrawable(v.getContext(), R.drawable.ic_play_circle_filled_white_24dp));
                    mp.stop();
                });
                try {
                    mediaPlayer[0].setDataSource(url);
                    mediaPlayer[0].prepareAsync();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                // A press during playback stops it and restores the play icon; the stopped player
                // stays in the array until the next press replaces it.
                mediaPlayer[0].stop();
                holder.playIcon.setImageDrawable(ContextCompat.getDrawable(v.getContext(), R.drawable.ic_play_circle_filled_white_24dp));
            }
        });


        // setDataSource with a headers map is the overload for network URLs. On success, the
        // retriever goes to the main-thread subscriber, which must release it. On
        // IllegalArgumentException, it is released here before the error is emitted.
        Single.create((SingleEmitter<MediaMetadataRetriever> emitter) -> {
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            try {
                mediaMetadataRetriever.setDataSource(url, new HashMap<>());
                emitter.onSuccess(mediaMetadataRetriever);
            } catch (IllegalArgumentException e){
                Timber.e(e,"onBindViewHolder: " );
                mediaMetadataRetriever.release();
                emitter.onError(e);
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(mediaMetadataRetriever -> {
                    // A row rebound for another tone meanwhile keeps what its new bind shows.
                    if (holder.getAdapterPosition() != position) {
                        // The subscriber owns the retriever, so a stale row must still release it.
                        mediaMetadataRetriever.release();
                        return;
                    }
                    // Placeholder and error are both the app icon, so a tone without embedded art
                    // still shows that icon; the bytes are not cached on disk.
                    RequestOptions requestOptions = new RequestOptions()
                            .centerCrop().diskCacheStrategy(DiskCacheStrategy.NONE)
                            .placeholder(R.mipmap.new_icon2)
                            .error(R.mipmap.new_icon2);


                    // The title is set only once metadata work finishes, in both branches, so
                    // until then the card shows its previous or default text.
                    holder.songTitle.setText(userTone.getToneName());

                    // Read before release, since the retriever can't be queried afterwards; it is
                    // null when the file has no picture.
                    byte[] artwork = mediaMetadataRetriever.getEmbeddedPicture();
                    mediaMetadataRetriever.release();
                    // The application context ties the Glide request to the app's lifetime, not to
                    // an activity's.
                    Glide.with(MyApplication.getContext())
                            .load(artwork)
                            .apply(requestOptions)
                            .into(holder.toneImage);
                }, error -> {
                    // The retriever was already released in the emitter, so a stale row only has
                    // to return.
                    if (holder.getAdapterPosition() != position) {
                        return;
                    }
                    RequestOptions requestOptions = new RequestOptions()
                            .centerCrop().diskCacheStrategy(DiskCacheStrategy.NONE)
                            .placeholder(R.mipmap.new_icon2)
                            .error(R.mipmap.new_icon2);


                    holder.songTitle.setText(userTone.getToneName());

                    Glide.with(MyApplication.getContext())
                            .load(R.mipmap.new_icon2)
                            .apply(requestOptions)
                            .into(holder.toneImage);
                });




    }



    /**
     * A row leaving the screen gives up its player here rather than at its next bind.
     */
    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        ((StoreRecyclerViewAdapter.ViewHolder) holder).releasePlayer();
    }

    @Override
    public int getItemCount() {
        return userTones.size() ;
    }
}
