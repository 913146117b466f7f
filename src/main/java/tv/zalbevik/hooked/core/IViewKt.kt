package tv.zalbevik.hooked.core
