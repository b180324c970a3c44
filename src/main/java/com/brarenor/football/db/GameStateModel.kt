package com.brarenor.football.db

import android.content.Context

/**
 * The game's local state, handed to the billing repository.
 */
class GameStateModel(context: Context)
