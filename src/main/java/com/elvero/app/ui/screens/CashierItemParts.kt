package com.elvero.app.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.elvero.app.data.models.Product

/**
 * The product's initial, in place of its picture.
 */
@Composable
fun ProductIconContent(product: Product) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(product.name.take(1).uppercase(), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
    }
}

@Composable
fun MinusIcon() {
    Icon(Icons.Default.Remove, contentDescription = "Kurangi")
}

@Composable
fun PlusIcon() {
    Icon(Icons.Default.Add, contentDescription = "Tambah")
}

/**
 * Adds one to the cart, refusing to go past a known stock.
 */
fun addOneHandler(product: Product, qty: Int, cart: SnapshotStateMap<String, Int>, context: Context): () -> Unit = {
    val stock = product.stock
    if (product.isSoldOut || (stock != null && qty >= stock)) {
        Toast.makeText(context, "Stok ${product.name} tidak mencukupi", Toast.LENGTH_SHORT).show()
    } else {
        cart[product.id ?: product.name] = qty + 1
    }
}

/**
 * Takes one off the cart; the last one removes the product from it.
 */
fun removeOneHandler(qty: Int, cart: SnapshotStateMap<String, Int>, product: Product): () -> Unit = {
    val key = product.id ?: product.name
    if (qty <= 1) cart.remove(key) else cart[key] = qty - 1
}
