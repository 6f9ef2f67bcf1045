package jp.soltara.tixpluslib.helper

interface SoltaraHelperInterface {
    /** Told when a page of the screen that owns the helper has finished loading. */
    interface OnLoadInterface {
        fun pageLoaded()
    }
}
