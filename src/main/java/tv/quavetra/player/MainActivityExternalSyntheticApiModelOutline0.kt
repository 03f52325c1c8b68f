package tv.quavetra.player
