package ir.bradedex.app.ui
