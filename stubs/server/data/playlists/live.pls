[playlist]
NumberOfEntries=2
File1={{base}}/stream/fail
Title1=Calravel (down)
Length1=-1
File2={{base}}/stream/live
Title2=Calravel
Length2=-1
Version=2
