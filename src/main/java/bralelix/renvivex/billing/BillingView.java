/*
 * Shows the billing screen, hands its purchase cards and buttons to outside code through getters,
 * and redraws itself when an Observable it is registered on notifies it. update reads the stored
 * remaining balance and passes it to updateView. On the main thread, updateView either shows that
 * count or, for 1000 and above, hides the purchase cards and shows a family or unlimited status.
 * The family dialog collects up to three addresses and saves them to VoiceSettingsSharedPrefs. It
 * then starts background work that updates the local Setting, writes each member's registration to
 * the cloud and sends invites, and finally redraws the view with the same balance path.
 */
package bralelix.renvivex.billing;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import co.renvivex.bralelix.R;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.IOException;
import java.util.HashSet;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.dimorinny.floatingtextbutton.FloatingTextButton;

import bralelix.renvivex.Helpers.Database;
import bralelix.renvivex.Helpers.MyTools;
import bralelix.renvivex.PersistentStorage;
import bralelix.renvivex.backend2.userEndpointApi.model.RenvivexUser;
import bralelix.renvivex.model.Setting;
import bralelix.renvivex.networkRequests.AnalyticsApi;
import bralelix.renvivex.networkRequests.AuthManager;
import bralelix.renvivex.networkRequests.RegistrationApi;
import bralelix.renvivex.voice.VoiceSettingsSharedPrefs;

import timber.log.Timber;

public class BillingView extends ConstraintLayout implements Observer {
    /**
     * The three family address rows; each one, and the container around them, opens the same
     * family member dialog when tapped.
     */
    private TextView familyOne;
    private TextView familyTwo;
    private TextView familyThree;
    private FloatingActionButton editButton;
    private LinearLayout cardLayout;
    private ConstraintLayout family_layout;
    /**
     * The final fields are assigned once in the constructor and read later from the main-thread
     * runnable in updateView.
     */
    private final TextView mToolbarTitle;
    private final Context mContext;
    private final Toolbar mToolbar;
    private final TextView mCurrentBalanceTextView;
    private CardView mFillUp50Card;
    private FloatingTextButton mFillUp50Button;
    private CardView mUnlimitedCard;
    private FloatingTextButton mUnlimitedButton;
    private CardView mUnlimitedAllCard;
    private FloatingTextButton mUnlimitedAllButton;
    private CardView mUnlimitedAllFamilyCard;
    private CardView mUnlimitedAllFamilyUpgradeCard;
    private FloatingTextButton mUnlimitedAllFamilyButton;
    private FloatingTextButton mUnlimitedAllFamilyUpgradeButton;

    public BillingView(Context context) {
        super(context);
        this.mContext = context;
        // Inflating must come before every findViewById below, because the views only exist once
        // billing_layout is attached to this layout.
        inflate(context, R.layout.billing_layout, this);
        mToolbar = findViewById(R.id.my_toolbar);
        familyOne = findViewById(R.id.email1);
        familyOne.setOnClickListener(v -> showFamilyMemberDialog());
        familyTwo = findViewById(R.id.email2);
        familyTwo.setOnClickListener(v -> showFamilyMemberDialog());
        familyThree = findViewById(R.id.email3);
        familyThree.setOnClickListener(v -> showFamilyMemberDialog());
        cardLayout = findViewById(R.id.billing_cards_view);
        family_layout = findViewById(R.id.family_address_view);
        family_layout.setOnClickListener(v -> showFamilyMemberDialog());
        mFillUp50Card = findViewById(R.id.cardView_alacarte);
        mFillUp50Button = findViewById(R.id.button_alacarte_buy);
        mUnlimitedCard = findViewById(R.id.cardView_unlimited);
        mUnlimitedButton = findViewById(R.id.button_unlimited_buy);
        mUnlimitedAllCard = findViewById(R.id.cardView_unlimited_all);
        mUnlimitedAllButton = findViewById(R.id.button_unlimited_all_buy);
        mUnlimitedAllFamilyCard = findViewById(R.id.cardView_unlimited_all_family);
        mUnlimitedAllFamilyButton = findViewById(R.id.button_unlimited_all_family_buy);
        mUnlimitedAllFamilyUpgradeCard = findViewById(R.id.cardView_unlimited_all_family_upgrade);
        mUnlimitedAllFamilyUpgradeButton = findViewById(R.id.button_unlimited_all_family_upgrade_buy);
        mToolbarTitle = findViewById(R.id.toolbar_title);
        mToolbarTitle.setGravity(Gravity.CENTER_VERTICAL);
        mCurrentBalanceTextView = findViewById(R.id.text_current_balance);
        editButton = findViewById(R.id.edit_button);
    }

    public Toolbar getToolbar() {
        return mToolbar;
    }

    public TextView getToolbarTitle() {
        return mToolbarTitle;
    }

    public CardView getFillUp50Card() {
        return mFillUp50Card;
    }

    public CardView getUnlimitedCard() {
        return mUnlimitedCard;
    }

    public FloatingTextButton getUnlimitedButton() {
        return mUnlimitedButton;
    }

    public FloatingTextButton getFillUp50Button() {
        return mFillUp50Button;
    }

    public FloatingActionButton getEditButton(){
        return editButton;
    }

    /**
     * Both arguments are ignored; every notification rereads the balance from PersistentStorage,
     * so notifications carry no data.
     */
    @Override
    public void update(Observable observable, Object o) {
        updateView(PersistentStorage.retrieveRemainingBalance(mContext));
    }

    /**
     * update may be called on any thread, so all view changes are posted to the main looper rather
     * than made directly.
     */
    private void updateView(Integer remainingBalance) {
        new Handler(Looper.getMainLooper()).post(() -> {
            // A balance below 1000, for example 42, is formatted into broadcasts_remaining and
            // only the text changes. From 1000 up, the card layout is rebuilt for a member state.
            if (remainingBalance < 1000) {
                String remainingBroadcastsText = mContext.getResources().getString(R.string.broadcasts_remaining, remainingBalance);
                mCurrentBalanceTextView.setText(remainingBroadcastsText);
            } else {
                mFillUp50Card.setVisibility(GONE);
                mUnlimitedCard.setVisibility(GONE);
                mUnlimitedAllCard.setVisibility(GONE);
                // In every branch at or above 1000, the plain family purchase card gives way to
                // the upgrade card.
                changeUnlimitedToUpgrade();
                if (VoiceSettingsSharedPrefs.getInstance(mContext).loadFamilyStatus()) {
                    if (VoiceSettingsSharedPrefs.getInstance(mContext).loadFamilyMembers() != null) {
                        // toArray into a three-slot array leaves later slots null when fewer than
                        // three members are stored, so two members leave the third row empty. With
                        // more than three, only the first three in set order are shown.
                        String[] fams = VoiceSettingsSharedPrefs.getInstance(mContext).loadFamilyMembers().toArray(new String[3]);
                        familyOne.setText(fams[0]);
                        familyTwo.setText(fams[1]);
                        familyThree.setText(fams[2]);
                        // Only a head of family keeps the edit button; any other member type loses
                        // it.
                        if(VoiceSettingsSharedPrefs.getInstance(mContext).loadFamilyType() != VoiceSettingsSharedPrefs.FamilyMember.HEAD){
                            editButton.setVisibility(GONE);
                        }
                        cardLayout.setVisibility(GONE);
                        family_layout.setVisibility(VISIBLE);
                    }
                    else{
                        // With no stored member set, the cards are hidden and the dialog opens at
                        // once so the addresses can be entered.
                        cardLayout.setVisibility(GONE);
                        showFamilyMemberDialog();
                    }
                    mCurrentBalanceTextView.setText(mContext.getString(R.string.unlimited_all_family_title));
                } else if(Database.getInstance(mContext).getSetting().isUnlimitedMember()){
                    mCurrentBalanceTextView.setText(mContext.getString(R.string.unlimited_all_title));
                } else {
                    mCurrentBalanceTextView.setText(mContext.getString(R.string.unlimited_broadcasts_title));
                }
            }
        });
    }

    private void changeUnlimitedToUpgrade() {
        getUnlimitedAllFamilyCard().setVisibility(GONE);
        getUnlimitedAllFamilyUpgradeCard().setVisibility(VISIBLE);
    }

    public CardView getUnlimitedAllCard() {
        return mUnlimitedAllCard;
    }

    public FloatingTextButton getUnlimitedAllButton() {
        return mUnlimitedAllButton;
    }

    public CardView getUnlimitedAllFamilyCard() {
        return mUnlimitedAllFamilyCard;
    }

    public CardView getUnlimitedAllFamilyUpgradeCard() {
        return mUnlimitedAllFamilyUpgradeCard;
    }

    public FloatingTextButton getUnlimitedAllFamilyButton() {
        return mUnlimitedAllFamilyButton;
    }

    public FloatingTextButton getUnlimitedAllFamilyUpgradeButton() {
        return mUnlimitedAllFamilyUpgradeButton;
    }

    /**
     * Builds a fresh dialog on each call; nothing is kept between calls, so opening it twice gives
     * two independent dialogs.
     */
    public void showFamilyMemberDialog() {
        Dialog dialog = new AppCompatDialog(mContext, R.style.MyAlertDialogStyle);
        dialog.setContentView(R.layout.add_family_member_layout);
        EditText fam1 = dialog.findViewById(R.id.email1);
        EditText fam2 = dialog.findViewById(R.id.email2);
        EditText fam3 = dialog.findViewById(R.id.email3);
        if (!VoiceSettingsSharedPrefs.getInstance(mContext).loadFamilyMembers().isEmpty()) {
            String[] familyArray = VoiceSettingsSharedPrefs.getInstance(mContext).loadFamilyMembers().toArray(new String[0]);
            // Stored members fill the fields in set iteration order; only indices 0 to 2 have a
            // field, and any further entries are skipped.
            for (int i = 0; i < familyArray.length; i++) {
                switch (i) {
                    case 0:
                        fam1.setText(familyArray[i]);
                        break;
                    case 1:
                        fam2.setText(familyArray[i]);
                        break;
                    case 2:
                        fam3.setText(familyArray[i]);
                        break;
                    default:
                        break;
                }
            }
        }
        FloatingTextButton buttonSave = dialog.findViewById(R.id.save_button);
        // If the layout has no save button, the dialog still shows but cannot save anything.
        if (buttonSave != null) {
            buttonSave.setOnClickListener(v -> {
                Timber.d("showFamilyMemberDialog: %s %s %s", fam1.getText().toString(), fam2.getText().toString(), fam3.getText().toString());
                HashSet<String> familyMemberSet = new HashSet<>();
                if (!fam1.getText().toString().isEmpty()) {
                    familyMemberSet.add(fam1.getText().toString().toLowerCase());
                }
                if (!fam2.getText().toString().isEmpty()) {
                    familyMemberSet.add(fam2.getText().toString().toLowerCase());
                }
                if (!fam3.getText().toString().isEmpty()) {
                    familyMemberSet.add(fam3.getText().toString().toLowerCase());
                }
                // This read happens before saveFamilyMembers, so it still returns the previous
                // family. The admin message is sent only when one existed, that is, on an edit
                // rather than the first setup.
                final Set<String> presetFams = VoiceSettingsSharedPrefs.getInstance(mContext).loadFamilyMembers();
                if(!presetFams.isEmpty()){
                    sendMessageToAdmin(familyMemberSet, presetFams);
                }
                // The local save comes first so that the updateView call at the end reads the new
                // set when it redraws the rows.
                VoiceSettingsSharedPrefs.getInstance(mContext).saveFamilyMembers(familyMemberSet);
                persistFamilyOnCloud(familyMemberSet);
                dialog.dismiss();
                MyTools.showSnack(this, mContext.getString(R.string.fam_members_added));
                updateView(PersistentStorage.retrieveRemainingBalance(mContext));
            });
        }
        dialog.getWindow().setBackgroundDrawable(mContext.getDrawable(R.drawable.dialog_bg));
        dialog.show();
    }

    /**
     * A new single-thread executor per call keeps the network call off the main thread. An
     * IOException is only logged, and the dialog has already closed by then.
     */
    private void sendMessageToAdmin(HashSet<String> familyMemberSet, Set<String> presetFams) {
        Executors.newSingleThreadExecutor().execute(() -> {
            try {
                // The message carries the signed-in account name plus the old and new member sets
                // as printed by their toString.
                String msg = String.format("User %s just updated family...Old family: %s, New family: %s", AuthManager.getInstance(mContext).getCredential().getSelectedAccountName(), presetFams, familyMemberSet);
                AnalyticsApi.getInstance(AuthManager.getInstance(mContext).getCredentialSynchronous()).sendUserFeedback(msg);
            } catch (IOException e) {
                Timber.e(e, "sendMessageToAdmin: Caught exception: Existingfam: %s New Fam: %s", presetFams, familyMemberSet );
            }
        });
    }

    /**
     * A cached pool can run the three tasks below at the same time, so nothing orders them against
     * each other. The second task reads the Setting while the first may still be updating it.
     */
    private void persistFamilyOnCloud(HashSet<String> familyMemberSet) {
        ExecutorService persistFamilyExecutor = Executors.newCachedThreadPool();
        persistFamilyExecutor.execute(() -> {
            //set family membership status in the local settings
            Setting setting = Database.getInstance(mContext).getSetting();
            // Joins members with ";" and drops the trailing separator: {a, b} gives "a;b" in set
            // order, and an empty set gives "".
            String familyMembers = "";
            for (String familyMember : familyMemberSet) {
                familyMembers = familyMembers.concat(familyMember).concat(";");
            }
            if (!familyMembers.isEmpty()) {
                familyMembers = familyMembers.substring(0, familyMembers.length() - 1);
            }
            setting.setHomeWifiNetwork(familyMembers);
            // The unlimited flag is set even when the saved set is empty.
            setting.setUnlimitedMember(true);
            Database.getInstance(mContext).updateSetting(setting);
        });
        persistFamilyExecutor.execute(() -> {
            //update all family members in cloud with new Home Network
            try {
                // For each member, the list starts with the own account and adds every other
                // member except that member and the account. For example, account o with members
                // {a, b} gives "o;b" for a and "o;a" for b.
                for (String email : familyMemberSet) {
                    String accountName = Database.getInstance(mContext).getSetting().getAccountName();
                    String newHomeWifi = accountName.concat(";");
                    for (String emailAddress : familyMemberSet) {
                        if (!emailAddress.contentEquals(accountName) && !emailAddress.contentEquals(email)) {
                            newHomeWifi = newHomeWifi.concat(emailAddress).concat(";");
                        }
                    }
                    // The string always ends with ";" here, because it starts as the account name
                    // plus ";", so removing the last character is in range.
                    newHomeWifi = newHomeWifi.substring(0, newHomeWifi.length() - 1);
                    RenvivexUser user = RegistrationApi.getInstance(mContext, AuthManager.getInstance(mContext).getCredentialSynchronous()).pullRegistrationFromCloud(email);
                    // A member with no cloud registration gets a new RenvivexUser, so each member
                    // in the set is written whether or not they were registered before.
                    if (user == null) {
                        user = new RenvivexUser();
                    }
                    user.setEmailAddress(email);
                    user.setHomeWifiNetwork(newHomeWifi);
                    RegistrationApi.getInstance(mContext, AuthManager.getInstance(mContext).getCredentialSynchronous()).insertNewFamilyRegistrationToCloud(user);
                }
            } catch (IOException e) {
                e.printStackTrace();
                Timber.e(e);
            }
        });
        persistFamilyExecutor.execute(() -> {
            //send an invite to each family member
           for(String email :familyMemberSet){
               // Here the try sits inside the loop, so one failed invite is logged and the
               // remaining addresses still get theirs.
               try {
                   AnalyticsApi.getInstance(AuthManager.getInstance(mContext).getCredentialSynchronous()).sendFamilyInvite(email);
               } catch (IOException e) {
                   e.printStackTrace();
                   Timber.e(e, "persistFamilyOnCloud: ");
               }
           }
        });
    }
}
