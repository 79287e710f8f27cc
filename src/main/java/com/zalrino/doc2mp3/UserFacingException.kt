package com.zalrino.doc2mp3

/** An error whose message is meant to be shown verbatim to the user. */
class UserFacingException(message: String) : Exception(message)
