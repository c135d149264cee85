[playlist]
NumberOfEntries=2
File1={{base}}/stream/fail
Title1=KERA (down)
Length1=-1
File2={{base}}/stream/live
Title2=KERA
Length2=-1
Version=2
