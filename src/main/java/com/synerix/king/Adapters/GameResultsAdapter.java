package com.synerix.king.Adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.synerix.king.Models.GameResultsModel;
import com.synerix.king.R;

import java.util.List;

/**
 * Lists games with today's and yesterday's results, the result time and the play window.
 */
public class GameResultsAdapter extends RecyclerView.Adapter<GameResultsAdapter.MyViewHolder> {

    List<GameResultsModel> items;
    Context context;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView gamename, result, result2, time, gametime;

        public MyViewHolder(View view) {
            super(view);
            gamename = view.findViewById(R.id.gamename);
            result = view.findViewById(R.id.result);
            result2 = view.findViewById(R.id.result2);
            time = view.findViewById(R.id.time);
            gametime = view.findViewById(R.id.gametime);
        }
    }

    public GameResultsAdapter(List<GameResultsModel> items, Context ctx) {
        this.items = items;
        context = ctx;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_game_result, parent, false));
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        GameResultsModel game = items.get(position);
        holder.gamename.setText(Html.fromHtml(game.getGamename()));
        holder.result.setText(game.getResult());
        holder.result2.setText(game.getResult2());
        holder.time.setText(game.getTime());
        holder.gametime.setText(game.getPlayStartTime() + " - " + game.getPlayEndTime());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
