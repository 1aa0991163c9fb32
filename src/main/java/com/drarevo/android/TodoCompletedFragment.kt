package com.drarevo.android

class TodoCompletedFragment : TodoFragment()
