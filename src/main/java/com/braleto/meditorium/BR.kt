package com.braleto.meditorium

/** Written by hand in place of the data binding compiler's variable ids. */
object BR {
    /**
     * The only variable id here; SimpleBinding.setVariable rejects every other id.
     */
    const val item = 4
}
