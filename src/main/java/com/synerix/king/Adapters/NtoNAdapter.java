/*
 * Lists number and amount entries in a RecyclerView, each row with a remove control. A tap on l3
 * removes that entry from the list the caller passed in and then saves the whole remaining list as
 * JSON under "ntonitems" through MainActivity.putShared. The list held on screen and the saved
 * copy therefore stay the same after every removal.
 */
package com.synerix.king.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.synerix.king.Activities.MainActivity;
import com.synerix.king.Models.NtoNModel;
import com.synerix.king.R;

import java.util.List;

public class NtoNAdapter extends RecyclerView.Adapter<NtoNAdapter.MyViewHolder> {

    List<NtoNModel> ntoNModels;
    Context context;

    Gson gson = new Gson();

    public class MyViewHolder extends  RecyclerView.ViewHolder {
        TextView cnt1, cnt2;

        ImageView l3;

        public MyViewHolder(View view){
            super(view);
            cnt1 = view.findViewById(R.id.cnt1);
            cnt2 = view.findViewById(R.id.cnt2);
            l3 = view.findViewById(R.id.l3);

        }
    }

    public NtoNAdapter(List<NtoNModel> ntoNModels, Context ctx){
        this.ntoNModels = ntoNModels;
        context=ctx;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.nton_item, parent, false);

        return new MyViewHolder(itemView);

    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        holder.cnt1.setText(ntoNModels.get(position).getNumber());
        holder.cnt2.setText(ntoNModels.get(position).getAmount());

        holder.l3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The row's current position, so a second tap on a row already removed does
                // nothing. The list is the caller's own instance and is changed in place.
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) return;
                ntoNModels.remove(position);
                notifyItemRemoved(position);
                // Rebinds the rows after the removed one so their positions are current.
                notifyItemRangeChanged(position, ntoNModels.size());
                // The full list is written each time, so removing the last entry saves an empty
                // JSON array.
                MainActivity.putShared("ntonitems",gson.toJson(ntoNModels));
            }
        });
    }

    @Override
    public int getItemCount() {
        return ntoNModels.size();
    }
    @Override
    public int getItemViewType(int position) {
        return position;
    }
}
