package dravoria.sdk.common.util
