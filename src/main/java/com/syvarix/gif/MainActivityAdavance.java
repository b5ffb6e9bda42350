/*
 * Runs the app's main screen: a bottom navigation bar swaps fragments into one container, and an
 * app-rating prompt is shown on creation. When the device is online at creation, it also listens
 * to the Firebase realtime database node "gif_version" and shows an update dialog whenever that
 * value differs from "1.9". onCreate sets the toolbar, calls initViews to load the default tab,
 * and then registers the listener. versionRef and versionListener are shared with onDestroy, which
 * detaches the listener. Back must be pressed twice within three seconds to leave.
 */
package com.syvarix.gif;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.syvarix.gif.Utils.RateItDialogFragment;
import com.syvarix.gif.Utils.Utilities;

import java.util.logging.Logger;

public class MainActivityAdavance extends AppCompatActivity
        implements BottomNavigationView.OnNavigationItemSelectedListener{
    private static final Logger logger = Logger.getLogger(MainActivityAdavance.class.getSimpleName());

    //fields

    private Toolbar toolbar;
    private BottomNavigationView navigationView;
    /**
     * Set by onNavigationItemSelected to the id of the last item passed to it.
     */
    private int selectedTabId;
    /**
     * True for three seconds after a first back press; the delayed runnable in onBackPressed
     * clears it.
     */
    private boolean doubleBackToExitPressedOnce=false;
    private FrameLayout fragmentContainer;

    /**
     * The server version as text such as "2.0", or null when the node is missing or not a number.
     */
    private String versionCheck;
    /**
     * Kept with versionListener so onDestroy can detach exactly this listener.
     */
    private DatabaseReference versionRef;
    private ValueEventListener versionListener;

    //methods

    private void getDataFromServer(){

        final FirebaseDatabase firebaseDatabase=FirebaseDatabase.getInstance();

        versionRef = firebaseDatabase.getReference("gif_version");

        // A persistent listener, not a single read: the update dialog can reappear every time the
        // server value changes while this activity lives. onDestroy removes it.
        versionListener = versionRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // This method is called once with the initial value and again
                // whenever data at this location is updated.


                Object value = dataSnapshot.getValue();

                // A missing or non-numeric node leaves versionCheck null, so nothing prompts; a
                // stored 2 becomes "2.0", which never equals "1.9" and so always prompts.
                versionCheck = value instanceof Number ? String.valueOf(((Number) value).doubleValue()) : null;

                versionCheckUpdate();
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // Failed to read value
            }
        });
    }

    private void initViews() {

        navigationView=findViewById(R.id.nm_bottom);
        navigationView.setOnNavigationItemSelectedListener(this);
        fragmentContainer = findViewById(R.id.rv);

        // The two rows line up by index with colors, and a ColorStateList takes the first row that
        // matches, so checked items use colorAccent and all others use colorPrimaryDark.
        int[][] states = new int[][] {
                new int[] { android.R.attr.state_checked }, // checked
                new int[] {-android.R.attr.state_checked}, // unchecked
        };

        int[] colors = new int[] {
                ContextCompat.getColor(this, R.color.colorAccent),
                ContextCompat.getColor(this, R.color.colorPrimaryDark)
        };

        ColorStateList tabColors = new ColorStateList(states, colors);

        navigationView.setItemIconTintList(tabColors);
        navigationView.setItemTextColor(tabColors);


        MenuItem trendItem = navigationView.getMenu().findItem(R.id.trend);
        // Calling the listener method directly only swaps in the trending fragment; it does not go
        // through the view's own selection handling.
        onNavigationItemSelected(trendItem); //manually setting default tab on screen
    }

    private void versionCheckUpdate() {

        // The test is string equality, not numeric order, so any value other than "1.9" prompts,
        // including a lower one such as "1.5".
        if(versionCheck!=null && !versionCheck.isEmpty()
                && !versionCheck.equalsIgnoreCase("1.9")){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(R.drawable.ic_launcher);

            builder.setTitle("App Update");
            builder.setMessage("Update the app to latest version "+ versionCheck +" from google play store and get new features with good performance");
            builder.setPositiveButton("Update Now", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getResources()
                            .getString(R.string.app_link))));
                }
            });

            builder.setNegativeButton("Later", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                }
            });
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {

                }
            });

            AlertDialog alert = builder.create();
            alert.show();

            // An AlertDialog's buttons exist only once the dialog is shown, so the colours are set
            // after show(); the null checks cover a dialog built without that button.
            Button negbtn = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
            Button posbtn = alert.getButton(DialogInterface.BUTTON_POSITIVE);

            if(negbtn!=null) {
                negbtn.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
            }
            if(posbtn!=null) {
                posbtn.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
            }

        }
    }
    @Override
    public void onBackPressed() {

        // A second press inside the three-second window leaves the activity.
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            return;
        }

        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, "Press back again to exit the app", Toast.LENGTH_SHORT).show();

        // A Handler made with no looper uses the current thread's looper, here the main thread, so
        // the flag is reset on the UI thread after 3000 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                doubleBackToExitPressedOnce=false;
            }
        }, 3000);
    }
            //overridden methods
            @Override
            protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);

                setContentView(R.layout.activity_main_advance);
                toolbar = findViewById(R.id.toolbar);
                setSupportActionBar(toolbar);
                initViews();

                // When the device is offline at creation, no listener is registered and versionRef
                // stays null, which onDestroy checks for.
                if (Utilities.isNetworkConnected(this)){
                    getDataFromServer();
                }
                // Uses the platform fragment manager, unlike the support manager that the tabs
                // use.
                RateItDialogFragment.show(this, getFragmentManager());
            }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (versionRef != null) {
            versionRef.removeEventListener(versionListener);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_activity, menu);
        return true;
    }


    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        selectedTabId = item.getItemId();
        // Each branch fills the container R.id.rv and commits its own transaction. An id that
        // matches no branch commits nothing, but the method still returns true.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        if (item.getItemId() == R.id.trend) {
            Fragment trendFragment = new GifTrendingFragment();
            Bundle bundle = new Bundle();
            // The trending fragment receives "from" = "news" as its argument.
            bundle.putString("from" , "news");
            trendFragment.setArguments(bundle);
            transaction.replace(R.id.rv, trendFragment);
            transaction.commit();
        }
        if (item.getItemId() == R.id.add) {
            transaction.replace(R.id.rv, new CreateGifFragment());
            transaction.commit();
        }
        if(item.getItemId() == R.id.catagories){
            transaction.replace(R.id.rv, new CategoryFragment());
            transaction.commit();
        }
        if (item.getItemId() == R.id.gif) {
            Fragment trendFragment = new TrendingFragment();
            Bundle bundle = new Bundle();
            // The device tab reuses TrendingFragment, with "Type" = "device_gif" as its argument.
            bundle.putString("Type" , "device_gif");
            trendFragment.setArguments(bundle);
            transaction.replace(R.id.rv, trendFragment);
            transaction.commit();
        }
        if(item.getItemId() == R.id.favorite){
            transaction.replace(R.id.rv, new PhotoEditorFragment());
            transaction.commit();
        }
        return true;
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // All toolbar menu handling is delegated to the shared helper.
        return Utilities.onOptionMainMenusClick(item, this);
    }
}
