package jp.soltara.tixpluslib.api

/**
 * The SDK's Retrofit service, created by BaseApi.
 */
interface ApiClient
