package com.braleto.meditorium.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.braleto.meditorium.R

/**
 * Hosts the navigation graph; its start destination is the store.
 */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout holds nav_host_fragment, whose graph starts at the store.
        setContentView(R.layout.activity_main)
    }
}
