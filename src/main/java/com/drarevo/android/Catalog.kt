/*
 * Reads catalog data for one company from Firestore, with every read going to the server. The
 * product code list and the tag parent tree are each fetched once and kept as shared Tasks, so
 * later callers reuse one request until clear() runs or that fetch fails. Tag listing pages
 * through the cached tree when it exists and otherwise queries the tags collection. Product
 * listing and that fallback both use readPage, which joins up to two query pages. findProductCode
 * merges a lookup through the cached code list with a multi-field OR query.
 */
package com.drarevo.android

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldPath
import com.google.firebase.firestore.Filter
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.firestore.Source
import com.drarevo.android.productslist.Product
import java.util.Locale

/** Catalog reads from the company's Firestore data, with the settings documents cached. */
object Catalog {
    /**
     * Limit for each Firestore query, and the chunk size for whereIn lookups by document id.
     */
    private const val PAGE_SIZE = 25

    /**
     * Cached reads. A failed task is dropped by its own failure listener, so the next call retries
     * the fetch.
     */
    private var treeTask: Task<Map<String, String?>?>? = null
    private var productCodesTask: Task<List<String>>? = null

    /**
     * The caches are not keyed by company id, so they keep the first company's data until this
     * runs.
     */
    fun clear() {
        treeTask = null
        productCodesTask = null
    }

    fun productCodes(company: CompanyContext): Task<List<String>> = productCodesTask ?: FirebaseFirestore.getInstance()
        .collection("companies").document(company.id).collection("settings").document("products")
        .get(Source.SERVER)
        .continueWith { task ->
            (task.result.get("products_array") as? List<*>)?.filterIsInstance<String>()
                ?.filter(String::isNotBlank)?.distinct()?.sortedWith(String.CASE_INSENSITIVE_ORDER)
                ?: emptyList()
        }.also {
            productCodesTask = it
            // The identity check stops a failure of an older task from wiping a newer one cached
            // after clear().
            it.addOnFailureListener { failure -> if (productCodesTask === it) productCodesTask = null }
        }

    private fun tree(company: CompanyContext): Task<Map<String, String?>?> = treeTask ?: FirebaseFirestore.getInstance()
        .collection("companies").document(company.id).collection("settings").document("tagTree")
        .get(Source.SERVER)
        .continueWith { task ->
            (task.result.get("parents") as? Map<*, *>)?.entries?.associate { "${it.key}" to (it.value as? String) }
        }.also {
            treeTask = it
            it.addOnFailureListener { failure -> if (treeTask === it) treeTask = null }
        }

    fun tags(company: CompanyContext, parent: String?, after: String?, includeAppearance: Boolean = false): Task<TagPage> = tree(company).continueWithTask { task ->
        val topology = task.result
        val tags = FirebaseFirestore.getInstance().collection("companies").document(company.id).collection("tags")
        if (topology != null) {
            // Children are sorted by id, and after acts as an exclusive cursor. With parent null,
            // the root tags are those whose stored parent is null.
            val children = topology.filterValues { it == parent }.keys.sorted().filter { after == null || it > after }
            val page = children.take(50)
            // Example: 60 children give a page of 50 with hasMore true. With appearance requested,
            // that page needs two whereIn reads of 25 ids each.
            val hasMore = children.size > 50
            if (!includeAppearance || page.isEmpty()) return@continueWithTask Tasks.forResult(TagPage(page, hasMore))
            Tasks.whenAllSuccess<QuerySnapshot>(page.chunked(PAGE_SIZE).map {
                tags.whereIn(FieldPath.documentId(), it).limit(PAGE_SIZE.toLong()).get(Source.SERVER)
            }).continueWith { TagPage(page, hasMore, tagAppearances(it.result.flatMap { snap -> snap.documents })) }
        } else {
            // Fallback when no tree is stored: tags are matched by their parentTagId field in id
            // order, and after is the last id of the previous page.
            val query = tags.whereEqualTo("parentTagId", parent).orderBy(FieldPath.documentId()).limit(PAGE_SIZE.toLong())
            readPage(after?.let { query.startAfter(it) } ?: query)
                .continueWith {
                    val page = it.result
                    TagPage(page.documents.map(DocumentSnapshot::getId), page.hasMore, if (includeAppearance) tagAppearances(page.documents) else emptyMap())
                }
        }
    }

    /**
     * A tag without an image gets an empty string, while a missing color stays null.
     */
    private fun tagAppearances(documents: List<DocumentSnapshot>) = documents.associate {
        it.id to TagAppearance(it.getString("image").orEmpty(), it.getString("color"))
    }

    fun products(company: CompanyContext, tag: String, after: DocumentSnapshot?): Task<ProductPage> {
        val query = FirebaseFirestore.getInstance().collection("companies").document(company.id).collection("products")
            .whereArrayContains("productTags", tag).orderBy(FieldPath.documentId()).limit(PAGE_SIZE.toLong())
        return readPage(after?.let(query::startAfter) ?: query)
    }

    fun findProductCode(company: CompanyContext, code: String): Task<List<Product>> = productCodes(company).continueWithTask {
        val products = FirebaseFirestore.getInstance().collection("companies").document(company.id).collection("products")
        // Document ids from the code list that equal the code ignoring case, capped at 25 so they
        // fit one whereIn read.
        val skuTask = it.result.filter { sku -> sku.equals(code, ignoreCase = true) }.take(PAGE_SIZE)
            .let { skus -> if (skus.isEmpty()) Tasks.forResult(emptyList()) else products
                .whereIn(FieldPath.documentId(), skus).limit(PAGE_SIZE.toLong()).get(Source.SERVER).continueWith { task -> task.result.documents.map(Product.Companion::from) } }
        // Example: "abc" yields "abc" and "ABC", so the OR filter has five fields times two
        // values, ten equality clauses.
        val variants = listOf(code, code.uppercase(Locale.ROOT), code.lowercase(Locale.ROOT)).distinct()
        val codeTask = products.where(Filter.or(
            *listOf("productSKU", "productEAN", "productUPC", "amazonFNSKU", "barcodeValue")
                .flatMap { field -> variants.map { Filter.equalTo(field, it) } }.toTypedArray()
        )).limit(PAGE_SIZE.toLong()).get(Source.SERVER).continueWith { task -> task.result.documents.map(Product.Companion::from) }
        // Both reads must succeed. The id matches come first, and later products with the same sku
        // are dropped before the cap of 25.
        Tasks.whenAllSuccess<List<Product>>(skuTask, codeTask).continueWith { combined -> combined.result.flatten().distinctBy(Product::sku).take(PAGE_SIZE) }
    }

    private fun readPage(query: Query): Task<ProductPage> = query.get(Source.SERVER).continueWithTask {
        val page = it.result.documents
        // A first read of fewer than 25 ends at once with hasMore false. A full one triggers a
        // second read: 25 then 10 gives 35 documents with hasMore false, and 25 then 25 gives 50
        // with hasMore true.
        if (page.size < PAGE_SIZE) Tasks.forResult(ProductPage(page, false))
        else query.startAfter(page.last()).get(Source.SERVER)
            .continueWith { second -> ProductPage(page + second.result.documents, second.result.size() == PAGE_SIZE) }
    }
}
