/*
 * Asks the PackageManager for this package's declared activities, keeps every one except itself as
 * a class name and a label in two parallel lists, and shows the labels in a RecyclerView. Tapping
 * a row starts the activity whose name has the same index. The remaining overrides set up the
 * MivorioActivity base: the list layout, the analytics title and type, the toolbar turned on, and
 * no parent screen to navigate up to.
 */
package net.mivorio.dev260045.app406724;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher and home screen: lists the radio screens that the manifest declares, by their
 * labels (RadioN_activity_title), and opens the one tapped. Every radio screen's Up comes back here
 * (R.array.activity_000_classes names this class).
 */
public class RadioListActivity extends MivorioActivity {
    /**
     * Parallel to titles: index i of both lists describes the same activity, and both are filled
     * only in onCreate before the adapter is attached.
     */
    private final List<String> classNames = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PackageManager pm = getPackageManager();
        try {
            // GET_ACTIVITIES fills the activities array. Not finding its own package is rethrown
            // unchecked, because the screen has nothing to list without it.
            ActivityInfo[] activities = pm.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).activities;
            for (ActivityInfo info : activities) {
                // Compares against the runtime class name so that this list screen leaves itself
                // out.
                if (!info.name.equals(getClass().getName())) {
                    classNames.add(info.name);
                    titles.add(info.loadLabel(pm).toString());
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        RecyclerView list = (RecyclerView) findViewById(R.id.radio_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(new TitleAdapter());
    }

    private class TitleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public int getItemCount() {
            return titles.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View row = LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_1, parent, false);
            // RecyclerView.ViewHolder is abstract, which is why an empty anonymous subclass is
            // created.
            final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(row) {
            };
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read from the holder at click time, so a recycled row opens
                    // the activity it currently shows, not the one it was created for.
                    startActivity(new Intent().setClassName(RadioListActivity.this,
                            classNames.get(holder.getAdapterPosition())));
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText(titles.get(position));
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.radio_list);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Launcher";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // An empty array together with isParentReachable returning false gives the launcher no Up
        // target.
        return new String[0];
    }

    @Override
    protected boolean isParentReachable() {
        return false;
    }
}
