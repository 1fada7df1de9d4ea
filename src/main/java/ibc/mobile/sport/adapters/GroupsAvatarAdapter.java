/*
 * Shows one RecyclerView cell per group, with a one-letter avatar above the group name. The
 * adapter keeps a reference to the list passed to the constructor, so later changes to that list
 * appear only after the caller notifies the adapter.
 */
package ibc.mobile.sport.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ibc.mobile.sport.R;
import ibc.mobile.sport.pojo.Group;

import java.util.List;

/**
 * Una celda por grupo del usuario: avatar con la inicial del grupo y su nombre debajo.
 */
public class GroupsAvatarAdapter extends RecyclerView.Adapter<GroupsAvatarAdapter.ViewHolder> {

    private final Context context;
    private final List<Group> groups;

    public GroupsAvatarAdapter(Context context, List<Group> groups) {
        this.context = context;
        this.groups = groups;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.group_avatar_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // A null name counts as empty, and surrounding spaces are trimmed, so "  river team "
        // shows as "river team".
        String name = groups.get(position).getGrupo() != null ? groups.get(position).getGrupo().trim() : "";
        // "river team" gives the avatar "R", and an empty or null name gives "?". Upper-casing
        // uses the device's default locale.
        holder.avatarView.setText(name.isEmpty() ? "?" : name.substring(0, 1).toUpperCase());
        holder.groupNameView.setText(name);
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }

    /**
     * Caches the two text views once per cell, so binding does not search the view tree again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView avatarView;
        final TextView groupNameView;

        ViewHolder(View itemView) {
            super(itemView);
            avatarView = itemView.findViewById(R.id.avatarView);
            groupNameView = itemView.findViewById(R.id.groupNameView);
        }
    }
}
