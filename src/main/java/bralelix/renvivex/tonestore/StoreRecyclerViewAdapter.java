/*
 * Binds a list of tones to cards. Each row gets a streamed preview toggled by its play icon.
 * Title, artist and artwork are read in the background from the tone's blob URL. The buy label
 * depends on unlimited membership. For Shop lists the first row uses a large card; Purchased rows
 * hide the buy button and get no buy listeners. A buy tap shows StoreActivity's progress dialog,
 * checks connectivity and starts a BillingManager, whose result comes back through the activity's
 * listener. A row's player is released when the row is rebound or recycled.
 */
package bralelix.renvivex.tonestore;

import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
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

import ru.dimorinny.floatingtextbutton.FloatingTextButton;

import bralelix.renvivex.Helpers.ConnectivityHelper;
import bralelix.renvivex.Helpers.Database;
import bralelix.renvivex.Helpers.MyTools;
import bralelix.renvivex.MyApplication;
import bralelix.renvivex.backend2.toneApi.model.Tone;

import timber.log.Timber;

public class StoreRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected ShopTonesFragment.ToneFragmentType mFragmentType;
    /**
     * View-type codes returned by getItemViewType and read by onCreateViewHolder to pick the card
     * layout.
     */
    static final int TYPE_HEADER = 0;
    static final int TYPE_CELL = 1;
    private final StoreActivity mActivity;
    private final String TAG = getClass().getSimpleName();
    private List<Tone> mTones;
    /**
     * Read once in the constructor; a membership change shows up only when the fragment builds a
     * new adapter on the next list emission.
     */
    private boolean isUnlimitedMember;

    StoreRecyclerViewAdapter(List<Tone> tones, ShopTonesFragment.ToneFragmentType fragmentType, StoreActivity activity) {
        mTones = tones;
        mFragmentType = fragmentType;
        mActivity = activity;
        isUnlimitedMember = Database.getInstance(mActivity)
                .getSetting()
                .isUnlimitedMember();
    }

    @Override
    public int getItemViewType(int position) {
        // Example: a Shop list of five tones gives a large card at position 0 and small cards at 1
        // to 4; a Purchased list gives five small cards.
        if (position == 0) {
            if (mFragmentType == ShopTonesFragment.ToneFragmentType.Shop) {
                return TYPE_HEADER;
            } else {
                return TYPE_CELL;
            }
        }

        return TYPE_CELL;
    }

    @Override
    public int getItemCount() {
        // The header row is itself a tone, not an extra row, so the count equals the list size.
        return mTones.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;

        Timber.d("onCreateViewHolder: " + viewType);
        switch (viewType) {
            case TYPE_HEADER: {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.purchase_tone_list_item_card_big, parent, false);
                return new ViewHolder(view);
            }
            case TYPE_CELL: {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.purchase_tone_list_item_card_small, parent, false);
                ViewHolder vh = new ViewHolder(view);
                // INVISIBLE keeps the button's space in the layout; onBindViewHolder never gives
                // Purchased rows a buy listener.
                if (mFragmentType == ShopTonesFragment.ToneFragmentType.Purchased) {
                    vh.buyButton.setVisibility(View.INVISIBLE);
                }
                return vh;
            }
        }
        return null;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final ViewHolder viewHolder = (ViewHolder) holder;
        if (position >= mTones.size()) {
            return;
        }

        final Tone tone = mTones.get(position);
        // The same URL, the backend base plus the tone's blob key, serves both playback and
        // metadata.
        final String blobURL = bralelix.renvivex.Helpers.Constants.backendUrl("https://store-assets.example/serve?blob-key=") + tone.getBlobKey();

        // A one-element array lets the click lambda replace the player. Each bound row owns its
        // own player, and a rebind releases the one of the row's last bind.
        viewHolder.releasePlayer();
        // The initial player is never prepared; the first play tap releases it and builds a
        // configured one.
        final MediaPlayer[] mediaPlayer = viewHolder.mediaPlayer = new MediaPlayer[]{new MediaPlayer()};
        viewHolder.playIcon.setOnClickListener(v -> {
            // A stopped or finished player reports not playing, so the next tap always builds a
            // new player rather than restarting the old one.
            if (!mediaPlayer[0].isPlaying()) {
                MediaPlayer.OnErrorListener onErrorListener = (mp, what, extra) -> {
                    Timber.d("onCompletion: Error!");

                    viewHolder.playIcon.setImageDrawable(ContextCompat.getDrawable(v.getContext(), R.drawable.ic_play_circle_filled_white_24dp));
                    // Returning false lets the completion listener run as well
                    return false;
                };

                // prepareAsync buffers off the main thread, and playback starts only once the
                // stream is ready.
                MediaPlayer.OnPreparedListener onPreparedListener = MediaPlayer::start;

                MediaPlayer.OnCompletionListener onCompletionListener = mp -> {
                    Timber.d("onCompletion: Done!");

                    viewHolder.playIcon.setImageDrawable(ContextCompat.getDrawable(v.getContext(), R.drawable.ic_play_circle_filled_white_24dp));
                    mp.stop();
                };


                // A stopped player would need preparing again, so each play releases the old
                // player and starts from a fresh one.
                mediaPlayer[0].stop();
                mediaPlayer[0].release();
                mediaPlayer[0] = new MediaPlayer();

                //update play button to show state
                viewHolder.playIcon.setImageDrawable(ContextCompat.getDrawable(v.getContext(), R.drawable.pause));

                // Listeners and the stream type must be set before setDataSource and prepareAsync
                // for the new player to use them.
                mediaPlayer[0].setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer[0].setOnErrorListener(onErrorListener);
                mediaPlayer[0].setOnPreparedListener(onPreparedListener);
                mediaPlayer[0].setOnCompletionListener(onCompletionListener);

                try {
                    mediaPlayer[0].setDataSource(blobURL);
                    mediaPlayer[0].prepareAsync();

                } catch (IOException exc) {
                    exc.printStackTrace();
                }
            } else {
                mediaPlayer[0].stop();

                viewHolder.playIcon.setImageDrawable(ContextCompat.getDrawable(v.getContext(), R.drawable.ic_play_circle_filled_white_24dp));
            }
        });

        // The retriever reads from the network, so it runs on the io scheduler and is handed to
        // the main thread, which must release it.
        Single.create((SingleEmitter<MediaMetadataRetriever> emitter) -> {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            try {
                // If setDataSource throws, the retriever is released and the exception is
                // rethrown, so the Single fails into the Timber error handler.
                mmr.setDataSource(blobURL, new HashMap<>());
            } catch (RuntimeException e) {
                mmr.release();
                throw e;
            }


            emitter.onSuccess(mmr);
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(mmr -> {
                    // A row rebound for another tone meanwhile keeps what its new bind shows.
                    if (viewHolder.getAdapterPosition() != position) {
                        mmr.release();
                        return;
                    }
                    // Artwork bytes are not written to Glide's disk cache; the placeholder shows
                    // while loading and when there is no picture or it fails to load.
                    RequestOptions requestOptions = new RequestOptions()
                            .centerCrop()
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .placeholder(R.mipmap.new_icon2)
                            .error(R.mipmap.new_icon2);

                    viewHolder.songTitle.setText(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
                    viewHolder.songArtist.setText(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));

                    // The picture is copied out before release because the retriever cannot be
                    // used afterwards.
                    byte[] artworkAsByteArray = mmr.getEmbeddedPicture();
                    mmr.release();

                    // The application context ties the load to the app's lifetime rather than to
                    // the activity.
                    Glide.with(MyApplication.getContext()).load(artworkAsByteArray).apply(requestOptions).into(viewHolder.toneImage);
                }, e -> Timber.e(e, "onBindViewHolder: "));

        //Set text on the buttons
        if (isUnlimitedMember) {
            // Only the label changes here; setupBuyFlow reads the same flag to choose getTone or
            // buyTone.
            viewHolder.buyButton.setTitle(MyApplication.getContext().getString(R.string.tone_store_get));
        } else {
            viewHolder.buyButton.setTitle(MyApplication.getContext().getString(R.string.tone_store_buy));
        }

        // Only Shop rows open the buy flow, from either the button or a tap anywhere on the card.
        if (mFragmentType == ShopTonesFragment.ToneFragmentType.Shop) {
            viewHolder.buyButton.setOnClickListener(getBuyClickListener(tone));
            viewHolder.cardView.setOnClickListener(getBuyClickListener(tone));
        }
    }

    /**
     * Releasing on recycle means rows off screen no longer hold a media player.
     */
    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        ((ViewHolder) holder).releasePlayer();
    }

    private View.OnClickListener getBuyClickListener(final Tone tone) {
        return view -> {
            setupBuyFlow(tone, view);
        };
    }

    /**
     * The progress dialog opens before the connectivity check. It is dismissed in StoreActivity's
     * onPurchasesUpdated. When there is no connection, it is dismissed here and a snack is shown.
     */
    private void setupBuyFlow(final Tone tone, View view) {
        // The dialog shows at once, before the connectivity result, so the tap gets immediate
        // feedback.
        mActivity.showPurchaseProgressDialog();

        Single.fromCallable(() -> (ConnectivityHelper.hasActiveInternetConnection(mActivity)))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(internet -> {
                    if (internet) {
                        // Each tap creates its own BillingManager with a fresh activity listener;
                        // members get the tone, others pay for it.
                        BillingManager mBilling = new BillingManager(mActivity, mActivity.getPurchaseUpdateListener());
                        if (isUnlimitedMember) {
                            mBilling.getTone(tone);
                        } else {
                            mBilling.buyTone(tone);
                        }
                    } else {
                        // The dialog was shown at the start of this method, so it exists when it
                        // is dismissed here.
                        mActivity.getPurchaseProgressDialog().dismiss();
                        MyTools.showSnack(view, mActivity.getString(R.string.no_internet_string));
                    }
                });
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView toneImage;
        public ImageView playIcon;
        public TextView songArtist;
        public TextView songTitle;
        public FloatingTextButton buyButton;
        public CardView cardView;
        /** The preview player of the row's last bind, in the array its click listener swaps. */
        MediaPlayer[] mediaPlayer;

        public ViewHolder(View v) {
            super(v);
            toneImage = v.findViewById(R.id.tone_image);
            playIcon = v.findViewById(R.id.play_button);
            songArtist = v.findViewById(R.id.song_artist);
            songTitle = v.findViewById(R.id.song_title);
            buyButton = v.findViewById(R.id.buy_button);
            cardView = v.findViewById(R.id.card_view);
        }

        /** Stops and frees the preview of the row's last bind, if any. */
        void releasePlayer() {
            // Setting the field to null makes a second call do nothing until the next bind
            // installs a new array.
            if (mediaPlayer != null) {
                mediaPlayer[0].release();
                mediaPlayer = null;
            }
        }
    }
}
