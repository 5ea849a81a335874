package app.being.assistant.ui
