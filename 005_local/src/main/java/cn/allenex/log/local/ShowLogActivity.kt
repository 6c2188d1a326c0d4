/*
 * Activity that only runs the default AppCompatActivity creation and sets no content view.
 */
package cn.allenex.log.local

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class ShowLogActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }
}
