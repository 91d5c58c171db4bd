package com.veltetec.app.ui.screens

import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.veltetec.app.data.api.ApiClient

@Composable
fun HomeScreen(onAppClick: (String) -> Unit, onSearchClick: (String) -> Unit) = Column {
    var query by rememberSaveable { mutableStateOf("") }
    OutlinedTextField(
        query,
        { query = it },
        Modifier.fillMaxWidth().padding(16.dp),
        label = { Text("Поиск") },
        singleLine = true,
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = { if (query.isNotBlank()) onSearchClick(query) }),
    )
    Loadable(Unit, { ApiClient.api.getFeatured() }) { featured ->
        LazyColumn {
            for ((title, apps) in listOf("Популярные" to featured.popular, "Новые" to featured.newest, "Лучшие" to featured.topRated)) {
                item { Text(title, Modifier.padding(16.dp, 8.dp), style = MaterialTheme.typography.titleMedium) }
                items(apps) { app -> AppRow(app, onAppClick) }
            }
        }
    }
}

@Composable
fun HomeScreen(navController: NavHostController) = HomeScreen(
    onAppClick = { appId -> navController.navigate("detail/$appId") },
    onSearchClick = { query -> navController.navigate("search?query=${Uri.encode(query)}") },
)

@Composable
fun SearchScreen(query: String, onAppClick: (String) -> Unit) = Column {
    Text("Поиск: $query", Modifier.padding(16.dp), style = MaterialTheme.typography.titleLarge)
    Loadable(query, { ApiClient.api.getApps(search = query) }) { found ->
        if (found.apps.isEmpty()) Text("Ничего не найдено", Modifier.padding(16.dp)) else AppList(found.apps, onAppClick)
    }
}

@Composable
fun CategoriesScreen(onCategoryClick: (String) -> Unit) = Column {
    Text("Категории", Modifier.padding(16.dp), style = MaterialTheme.typography.titleLarge)
    Loadable(Unit, { ApiClient.api.getCategories() }) { categories ->
        LazyColumn {
            items(categories) { category ->
                ListItem(
                    headlineContent = { Text(category.name) },
                    supportingContent = { Text(category.description) },
                    modifier = Modifier.clickable { onCategoryClick(category.name) },
                )
            }
        }
    }
}

@Composable
fun CategoryScreen(category: String, onAppClick: (String) -> Unit) = Column {
    Text(category, Modifier.padding(16.dp), style = MaterialTheme.typography.titleLarge)
    Loadable(category, { ApiClient.api.getApps(category = category) }) { AppList(it.apps, onAppClick) }
}
