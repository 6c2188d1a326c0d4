/*
 * Lists log files in the order given, one clickable text row per file; an empty list draws
 * nothing.
 */
package cn.allenex.log.local

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.io.File

/**
 * One row per file showing its name; tapping a row hands its file to [onClick].
 */
@Composable
fun LogFileList(files: List<File>, onClick: (File) -> Unit) {
    LazyColumn(modifier = Modifier.fillMaxSize()) {
        // Rows are keyed by position, since no key is given. clickable comes before padding, so
        // the padded area also takes taps.
        items(files) { file ->
            Text(file.name, Modifier.fillMaxWidth().clickable { onClick(file) }.padding(16.dp))
        }
    }
}
