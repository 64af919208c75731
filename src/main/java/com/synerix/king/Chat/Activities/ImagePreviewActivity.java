package com.synerix.king.Chat.Activities;

import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.synerix.king.R;

/**
 * Shows the image at the "image_url" extra full screen. A tap on the image or back closes it; a
 * missing or failing URL shows the placeholder.
 */
public class ImagePreviewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_preview);

        ImageView image = findViewById(R.id.image);

        Glide.with(this)
                .load(getIntent().getStringExtra("image_url"))
                .placeholder(R.drawable.placeholder)
                .error(R.drawable.placeholder)
                .into(image);

        image.setOnClickListener(v -> finish());
    }
}
